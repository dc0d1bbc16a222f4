package solsara;

/**
 * Type-safe wrapper for 32-bit unsigned values.
 *
 * The underlying value is stored as a signed int but interpreted as unsigned
 * throughout the API (using Integer.toUnsignedString, Integer.compareUnsigned, etc.)
 */
public final class Uint32Value implements Comparable {
    private final int value;

    // Constants
    private static final int INVALID = 0xFFFFFFFF;
    public static final Uint32Value MAX_VALUE = new Uint32Value(INVALID);
    public static final Uint32Value ZERO = new Uint32Value(0);

    /**
     * Direct constructor from raw 32-bit value.
     */
    public Uint32Value(int value) {
        this.value = value;
    }

    /**
     * Constructor from long.
     * Truncates to lower 32 bits.
     */
    public Uint32Value(long value) {
        // Only the low 32 bits are kept, so 0x1_00000005L becomes 5.
        this.value = (int) value;
    }

    // --- Common access patterns ---------------------------------------------------

    public static Uint32Value maxValue() { return MAX_VALUE; }
    public static Uint32Value zero() { return ZERO; }

    /**
     * Check if all bits are set (MAX_VALUE).
     */
    public boolean isAllOnes() {
        return value == INVALID;
    }

    /**
     * Check if value is zero.
     */
    public boolean isZero() {
        return value == 0;
    }

    /**
     * Get the raw signed int value.
     */
    public int getValue() {
        return value;
    }

    /**
     * Get the unsigned long value (for comparisons, arithmetic, etc.)
     */
    public long getUnsignedValue() {
        // The mask stops sign extension: a raw -1 gives 4294967295.
        return value & 0xFFFFFFFFL;
    }

    /**
     * Get the unsigned int value as a long (alternate accessor for clarity).
     */
    public long getUnsignedLong() {
        return value & 0xFFFFFFFFL;
    }

    public Uint32Value next() {
        // The int addition wraps, so MAX_VALUE.next() equals ZERO.
        return new Uint32Value(value + 1);
    }

    /**
     * Unsigned string representation.
     */
    @Override
    public String toString() {
        // Prints unsigned decimal: MAX_VALUE prints "4294967295".
        return Integer.toUnsignedString(value);
    }

    /**
     * Hex string representation with specified width.
     */
    public String toHexPadded(int width) {
        // The width is spliced into the format string and counts digits only, not the "0x".
        // Negative values print their unsigned bits.
        return String.format("0x%0" + width + "X", value);
    }

    /**
     * Standard 8-digit hex format.
     */
    public String toHex32() {
        return String.format("0x%08X", value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Uint32Value)) return false;
        Uint32Value other = (Uint32Value) o;
        return this.value == other.value;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(value);
    }

    /**
     * Compare with another Uint32Value as unsigned.
     */
    public int compareUnsigned(Uint32Value other) {
        // Unsigned order puts MAX_VALUE above every other value.
        return Integer.compareUnsigned(this.value, other.value);
    }

    /**
     * Check if this value is less than another (unsigned comparison).
     */
    public boolean isLessThan(Uint32Value other) {
        return Integer.compareUnsigned(this.value, other.value) < 0;
    }

    /**
     * Check if this value is less than or equal to another (unsigned comparison).
     */
    public boolean isLessOrEqual(Uint32Value other) {
        return Integer.compareUnsigned(this.value, other.value) <= 0;
    }

    /**
     * Check if this value is greater than another (unsigned comparison).
     */
    public boolean isGreaterThan(Uint32Value other) {
        return Integer.compareUnsigned(this.value, other.value) > 0;
    }

    /**
     * Check if this value is greater than or equal to another (unsigned comparison).
     */
    public boolean isGreaterOrEqual(Uint32Value other) {
        return Integer.compareUnsigned(this.value, other.value) >= 0;
    }

    @Override
    public int compareTo(Object o) {
        // The argument is cast, so any other type throws ClassCastException.
        return compareUnsigned((Uint32Value) o);
    }
}
