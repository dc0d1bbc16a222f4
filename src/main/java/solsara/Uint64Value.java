package solsara;

/**
 * Type-safe wrapper for 64-bit unsigned values.
 *
 * <p>The underlying value is stored as a signed {@code long} but interpreted
 * as unsigned throughout the API (using {@code Long.toUnsignedString},
 * {@code Long.compareUnsigned}, etc.).
 */
public final class Uint64Value implements Comparable {
    /**
     * Raw bits are kept as given. Equality, hashing and ordering all work on these bits, so the
     * sign of the long never matters.
     */
    private final long value;

    // Constants
    private static final long MINUS_ONE = 0xFFFFFFFFFFFFFFFFL;
    public static final Uint64Value MAX_VALUE = new Uint64Value(MINUS_ONE);
    public static final Uint64Value ZERO      = new Uint64Value(0L);

    public Uint64Value(long value) {
        this.value = value;
    }

    /**
     * Construct from 8 unsigned bytes (little-endian).
     * byte0 = least significant (bits 0–7), byte7 = most significant (bits 56–63).
     */
    public Uint64Value(byte b0, byte b1, byte b2, byte b3,
                       byte b4, byte b5, byte b6, byte b7) {
        // Each byte is masked with 0xFFL before shifting so a byte such as 0x80 is not
        // sign-extended over the upper bits. Bytes 01 02 03 04 05 06 07 08 give
        // 0x0807060504030201.
        this.value =
                (b0 & 0xFFL) |
                        ((b1 & 0xFFL) << 8) |
                        ((b2 & 0xFFL) << 16) |
                        ((b3 & 0xFFL) << 24) |
                        ((b4 & 0xFFL) << 32) |
                        ((b5 & 0xFFL) << 40) |
                        ((b6 & 0xFFL) << 48) |
                        ((b7 & 0xFFL) << 56);
    }

    /**
     * Construct from 6 unsigned bytes (little-endian).
     * byte0 = least significant (bits 0–7), byte5 = most significant (bits 40–47).
     * The upper 16 bits of the long remain zero.
     */
    public Uint64Value(byte b0, byte b1, byte b2, byte b3,
                       byte b4, byte b5) {
        this.value =
                (b0 & 0xFFL) |
                        ((b1 & 0xFFL) << 8) |
                        ((b2 & 0xFFL) << 16) |
                        ((b3 & 0xFFL) << 24) |
                        ((b4 & 0xFFL) << 32) |
                        ((b5 & 0xFFL) << 40);
        // bits 48-63 stay zero
    }

    /**
     * Construct from two unsigned 32-bit values that form a 64-bit number.
     * @param low  the lower 32 bits (as unsigned int)
     * @param high the upper 32 bits (as unsigned int)
     */
    public Uint64Value(long low, int high) {
        // The cast comes before the shift, so the high part really moves 32 places. The mask keeps
        // only the low 32 bits of low. For low 0x1_00000005 and high 2 the result is
        // 0x0000000200000005.
        this.value = ((long) high << 32) | (low & 0xFFFFFFFFL);
    }

    // --- Common access patterns ---------------------------------------------------

    public static Uint64Value maxValue() { return MAX_VALUE; }
    public static Uint64Value zero() { return ZERO; }

    /**
     * Factory method – returns the shared instances for zero and all-ones,
     * otherwise a new instance.
     */
    public static Uint64Value of(long value) {
        // Shared instances come back for the two common values. equals compares bits, so callers
        // must not rely on identity.
        if (value == 0) return ZERO;
        if (value == MINUS_ONE)  return MAX_VALUE;
        return new Uint64Value(value);
    }

    /**
     * Check if all bits are set (MAX_VALUE).
     */
    public boolean isAllOnes() {
        return value == MINUS_ONE;
    }

    /**
     * Check if value is zero.
     */
    public boolean isZero() {
        return value == 0;
    }

    /**
     * Get the raw signed long value.
     */
    public long getValue() {
        return value;
    }

    /**
     * Get the unsigned long value interpreted as unsigned.
     */
    public long getUnsignedValue() {
        return value;
    }

    /**
     * Returns the raw signed long (same as getUnsignedValue() for display/storage).
     */
    public long getRawValue() {
        return value;
    }

    /**
     * Returns the lower 32 bits as a long (unsigned interpretation).
     */
    public long getLow32() {
        return value & 0xFFFFFFFFL;
    }

    /**
     * Returns bits 32–47 as an int (unsigned interpretation).
     */
    public int getHigh16() {
        // This covers bits 32 to 47 only. Bits 48 to 63 are dropped.
        return (int) ((value >>> 32) & 0xFFFFL);
    }

    /**
     * Format as dotted hex: 0xHHHH.LLLLLLLL
     * Bits 32–47 shown as 4 hex digits, low 32 bits shown as 8 hex digits.
     */
    public String toDottedHex() {
        // Extract bits 32-47 (unsigned)
        int high = (int) ((value >>> 32) & 0xFFFF);
        // Extract low 32 bits (unsigned)
        long low = value & 0xFFFFFFFFL;
        // Bits 48 to 63 are not shown. 0x0001000200000003 prints as "0x0002.00000003".
        return String.format("0x%04X.%08X", high, low);
    }

    /**
     * Format as 16-digit uppercase hex with 0x prefix.
     */
    public String toHex64() {
        // A negative long prints its two's-complement bits, so MAX_VALUE gives
        // "0xFFFFFFFFFFFFFFFF".
        return String.format("0x%016X", value);
    }

    /**
     * Format as 0xHHHH.HHHH.LLLLLLLL
     * High 16 bits as 4 hex digits, middle 16 bits as 4 hex digits, low 32 bits as 8 hex digits.
     */
    public String toHex3Part() {
        int high = (int) ((value >>> 48) & 0xFFFF);
        int mid  = (int) ((value >>> 32) & 0xFFFF);
        long low = value & 0xFFFFFFFFL;
        return String.format("0x%04X.%04X.%08X", high, mid, low);
    }

    /**
     * Formats as "0x%012x": lower-case hex with 0x prefix, zero-padded to at least 12 digits.
     *
     * @return hexadecimal string of the value
     */
    public String toHex48() {
        long raw = this.value;

        // The output is padded to 12 digits, but values above 48 bits print more digits, up to 16.
        return String.format("0x%012x", raw);
    }

    /**
     * Format as hex64 with 16 lowercase hex digits, and with bit 0x800000000000 cleared.
     *
     * @return 16-digit lowercase hex string without bit 47
     */
    public String toHex64NoFlag() {
        long raw = this.value;
        // 0x0000800000000001 prints as "0x0000000000000001". Other bits are kept.
        long filtered = raw & ~0x800000000000L;  // Clear bit 47 if set
        return String.format("0x%016x", filtered);
    }

    /**
     * Unsigned string representation.
     */
    public String toUnsignedString() {
        return Long.toUnsignedString(value);
    }

    /**
     * Default string representation.
     *
     * @return Hex string with "0x" prefix, at least 12 digits, lowercase
     *
     * @see #toHex48() for the exact format used.
     */
    @Override
    public String toString() {
        // This is hex, not decimal. Use toUnsignedString for decimal.
        return toHex48();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Uint64Value)) return false;
        Uint64Value other = (Uint64Value) o;
        return this.value == other.value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    /**
     * Compare with another Uint64Value as unsigned.
     */
    public int compareUnsigned(Uint64Value other) {
        // Under unsigned order MAX_VALUE sorts above ZERO, although its signed value is -1.
        return Long.compareUnsigned(this.value, other.value);
    }

    /**
     * Check if this value is less than another (unsigned comparison).
     */
    public boolean isLessThan(Uint64Value other) {
        return Long.compareUnsigned(this.value, other.value) < 0;
    }

    /**
     * Check if this value is less than or equal to another (unsigned comparison).
     */
    public boolean isLessOrEqual(Uint64Value other) {
        return Long.compareUnsigned(this.value, other.value) <= 0;
    }

    /**
     * Check if this value is greater than another (unsigned comparison).
     */
    public boolean isGreaterThan(Uint64Value other) {
        return Long.compareUnsigned(this.value, other.value) > 0;
    }

    /**
     * Check if this value is greater than or equal to another (unsigned comparison).
     */
    public boolean isGreaterOrEqual(Uint64Value other) {
        return Long.compareUnsigned(this.value, other.value) >= 0;
    }

    @Override
    public int compareTo(Object o) {
        // The argument is cast, so a non-Uint64Value throws ClassCastException. The order agrees
        // with equals.
        return compareUnsigned((Uint64Value) o);
    }
}
