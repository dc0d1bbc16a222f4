package solsara;

/**
 * Type-safe wrapper for 3-part object identifier format: high16.mid16.low32 (16.16.32 bits).
 * Immutable value object with string parsing and standard formatting methods.
 *
 * Usage:
 * - Parse from formatted XID strings
 * - Format in various dotted hex styles (with/without prefixes)
 * - Extract high16, mid16, and low32 components
 * - Compare and sort XIDs
 */
public final class Xid implements Comparable {
    /**
     * Packed as high16 in bits 48 to 63, mid16 in 32 to 47 and low32 in 0 to 31.
     */
    private final long value;

    /**
     * Direct constructor from raw 64-bit value.
     */
    public Xid(long value) {
        this.value = value;
    }

    /**
     * Constructor from parts (high16, mid16, low32).
     */
    public Xid(int hi, int mid, long lo) {
        // Each part is masked to its width, so extra bits are dropped: hi 0x1FFFF acts as 0xFFFF.
        // (0x0B23, 0x7653, 0x2605) packs to 0x0B23765300002605.
        long packed = ((long) (hi & 0xFFFF) << 48)
                | ((long) (mid & 0xFFFF) << 32)
                | (lo & 0xFFFFFFFFL);
        this.value = packed;
    }

    // --- String parsing ---------------------------------------------------

    /**
     * Parse XID from string.
     * Examples:
     *   "0B23765300002605"      (16 hex digits, no dots)
     *   "0B23.765.00002605"     (no 0x prefix)
     *   "0B23.7653.00002605"    (no 0x prefix)
     *   "0x0B23.765.00002605"
     *   "0x0B23.7653.00002605"
     *
     * @param s the XID string to parse
     * @return parsed Xid
     * @throws IllegalArgumentException if string is null, empty, or malformed
     */
    public static Xid parse(String s) {
        if (s == null || s.isEmpty()) {
            throw new IllegalArgumentException("XID string cannot be null or empty");
        }

        String high16Str, mid16Str, low32Str;

        // Determine prefix and length
        int len = s.length();
        
        // Only these five lengths are accepted. The length alone decides whether there is a prefix
        // and whether the middle part is 3 or 4 digits.
        switch (len) {
            case 16: // 0B23765300002605
                // Only this case checks every character up front. The dotted cases rely on the
                // parse calls below to reject bad digits.
                for (int i = 0; i < 16; i++) {
                    if (!isHexDigit(s.charAt(i))) {
                        throw new IllegalArgumentException("Invalid XID format: " + s);
                    }
                }
                high16Str = s.substring(0, 4);
                mid16Str = s.substring(4, 8);
                low32Str = s.substring(8, 16);
                break;

            case 17: // 0B23.765.00002605 (no prefix)
                // In this form the middle is 3 digits, so "765" reads as 0x765.
                if (s.charAt(4) != '.' || s.charAt(8) != '.') {
                    throw new IllegalArgumentException("Invalid XID format: " + s);
                }
                high16Str = s.substring(0, 4);
                mid16Str = s.substring(5, 8);
                low32Str = s.substring(9, 17);
                break;

            case 18: // 0B23.7653.00002605 (no prefix)
                if (s.charAt(4) != '.' || s.charAt(9) != '.') {
                    throw new IllegalArgumentException("Invalid XID format: " + s);
                }
                high16Str = s.substring(0, 4);
                mid16Str = s.substring(5, 9);
                low32Str = s.substring(10, 18);
                break;

            case 19: // 0x0B23.765.00002605
                // Only a lower-case "0x" prefix is accepted, so "0X" is rejected.
                if (!s.startsWith("0x") || s.charAt(6) != '.' || s.charAt(10) != '.') {
                    throw new IllegalArgumentException("Invalid XID format: " + s);
                }
                high16Str = s.substring(2, 6);  // Skip "0x", read 4 chars
                mid16Str = s.substring(7, 10);   // Skip the first dot, read 3 chars
                low32Str = s.substring(11, 19);  // Skip the second dot, read 8 chars
                break;

            case 20: // 0x0B23.7653.00002605
                if (!s.startsWith("0x") || s.charAt(6) != '.' || s.charAt(11) != '.') {
                    throw new IllegalArgumentException("Invalid XID format: " + s);
                }
                high16Str = s.substring(2, 6);  // Skip "0x", read 4 chars
                mid16Str = s.substring(7, 11);   // Skip the first dot, read 4 chars
                low32Str = s.substring(12, 20);  // Skip the second dot, read 8 chars
                break;

            default:
                throw new IllegalArgumentException("Invalid XID format: " + s);
        }

        try {
            // At most 4 or 8 hex digits reach these calls, so the values fit their fields without
            // overflow.
            int hi = Integer.parseUnsignedInt(high16Str, 16);
            int mid = Integer.parseUnsignedInt(mid16Str, 16);
            long lo = Long.parseUnsignedLong(low32Str, 16);

            return new Xid(hi, mid, lo);

        } catch (NumberFormatException e) {
            // Callers see one exception type for every malformed input.
            throw new IllegalArgumentException("Invalid XID format: " + s, e);
        }
    }

    private static boolean isHexDigit(char c) {
        return (c >= '0' && c <= '9') ||
                (c >= 'a' && c <= 'f') ||
                (c >= 'A' && c <= 'F');
    }

    // --- Common access patterns ---------------------------------------------------

    public static Xid zero() { return ZERO; }

    /**
     * This is declared after zero(), which is fine because zero() is a method and reads the field
     * only when called.
     */
    public static final Xid ZERO = new Xid(0L);

    /**
     * Returns the raw 64-bit packed value.
     */
    public long getValue() {
        return value;
    }

    /**
     * Returns the raw 64-bit packed value.
     */
    public long getRawValue() {
        return value;
    }

    /**
     * Check if XID is empty (zero).
     */
    public boolean isEmpty() {
        return value == 0L;
    }

    /**
     * Returns the high 16 bits (bits 63-48) as int.
     */
    public int getHigh16() {
        return (int) ((value >>> 48) & 0xFFFFL);
    }

    /**
     * Returns the middle 16 bits (bits 47-32) as int.
     */
    public int getMid16() {
        return (int) ((value >>> 32) & 0xFFFFL);
    }

    /**
     * Returns the low 32 bits (bits 31-0) as unsigned long.
     */
    public long getLow32() {
        return value & 0xFFFFFFFFL;
    }

    /**
     * Format as standard XID: 0xHHHH.MID.HHHHHHHH
     * Example: "0x0B23.765.00002605"
     * - High 16: 4 uppercase hex digits (with 0x prefix)
     * - Mid 16: at least 3 uppercase hex digits (no prefix)
     * - Low 32: 8 uppercase hex digits (no prefix)
     */
    @Override
    public String toString() {
        // %03X prints 4 digits once mid is at least 0x1000, so output is 19 or 20 characters.
        // parse accepts both, so parse(toString()) restores the value.
        return String.format("0x%04X.%03X.%08X",
                getHigh16(), getMid16(), getLow32());
    }

    /**
     * Format as uppercase dotted hex: HHHH.MID.HHHHHHHH
     * Example: "0B23.765.00002605" (no 0x prefix)
     * - High 16: 4 uppercase hex digits (no prefix)
     * - Mid 16: at least 3 uppercase hex digits
     * - Low 32: 8 uppercase hex digits
     */
    public String toDottedUpper() {
        // The output is 17 or 18 characters, both lengths that parse accepts.
        return String.format("%04X.%03X.%08X",
                getHigh16(), getMid16(), getLow32());
    }

    /**
     * Format with 4-hex middle: 0xHHHH.HHHH.HHHHHHHH
     * Example: "0x0B23.7653.00002605"
     * - High and middle parts use 4 hex digits, low part 8
     */
    public String toDotted4x4() {
        return String.format("0x%04X.%04X.%08X",
                getHigh16(), getMid16(), getLow32());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Xid)) return false;
        Xid other = (Xid) o;
        return this.value == other.value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    /**
     * Compare with another Xid (unsigned comparison by high16.mid16.low32).
     */
    public int compareUnsigned(Xid other) {
        // Because high16 sits in the top bits, unsigned order on the packed value equals ordering
        // by high16, then mid16, then low32.
        return Long.compareUnsigned(this.value, other.value);
    }

    /**
     * Check if this XID is less than another (unsigned comparison).
     */
    public boolean isLessThan(Xid other) {
        return Long.compareUnsigned(this.value, other.value) < 0;
    }

    /**
     * Check if this XID equals another.
     */
    public boolean isEqualTo(Xid other) {
        return this.value == other.value;
    }

    @Override
    public int compareTo(Object o) {
        // The argument is cast, so any other type throws ClassCastException.
        return compareUnsigned((Xid) o);
    }
}
