/*
 * Reversibly scrambles strings. encode takes UTF-8 bytes, reverses them, rotates each byte left by
 * an index-dependent amount, XORs it with a keystream byte and emits hex. decode undoes these
 * steps in the opposite order. An optional salt changes the keystream. Null or empty input and any
 * exception both yield an empty string, so an empty result does not tell failure apart from empty
 * input.
 */
package solsara;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StringCipher {
    private static final Logger LOG = LoggerFactory.getLogger(StringCipher.class);

    private static final int[] MIX_TABLE = {
            0x3F, 0x7A, 0xB2, 0xC5, 0xD1, 0xE8, 0xF4, 0x1D,
            0x2E, 0x4A, 0x5B, 0x6C, 0x8D, 0x9E, 0xAF, 0xC0
    };

    private static final int MAGIC_DEAD = 0xDEadBEEF;
    private static final int MAGIC_CAFE = 0xCAFEBABE;
    private static final int HASH_SEED = 0xBAADF00D;

    private StringCipher() {
        throw new UnsupportedOperationException("Utility class");
    }

    public static String decode(final String input) {
        return decodeWithSalt(input, null);
    }

    public static String decodeWithSalt(final String input, final String salt) {
        if (input == null || input.isEmpty()) {
            return "";
        }

        try {
            final byte[] data = hexToBytes(input);

            // A null salt contributes 0, while an empty salt contributes HASH_SEED instead.
            final int saltHash = (salt != null) ? saltHash(salt) : 0;

            // 步骤1: XOR 异或
            for (int i = 0; i < data.length; i++) {
                int key = keystreamByte(i, saltHash);
                data[i] = (byte) (data[i] ^ key);
            }

            // 步骤2: 循环右移
            for (int i = 0; i < data.length; i++) {
                // Rotation amounts cycle from 1 to 7 by index: index 0 uses 1, index 6 uses 7 and
                // index 7 uses 1 again. encode rotates after reversing and decode rotates before
                // reversing, so both sides use the same index for each byte.
                int rotate = (i % 7) + 1;
                data[i] = rotateRight(data[i], rotate);
            }

            // 步骤3: 数组反转
            reverseBytes(data);

            // Bytes that are not valid UTF-8 become replacement characters rather than throwing.
            return new String(data, StandardCharsets.UTF_8);

        } catch (final Exception e) {
            return "";
        }
    }

    public static String encode(final String input) {
        return encodeWithSalt(input, null);
    }

    public static String encodeWithSalt(final String input, final String salt) {
        if (input == null || input.isEmpty()) {
            return "";
        }

        try {
            final byte[] data = input.getBytes(StandardCharsets.UTF_8);

            // 步骤1: 数组反转
            reverseBytes(data);

            // 步骤2: 循环左移
            for (int i = 0; i < data.length; i++) {
                int rotate = (i % 7) + 1;
                data[i] = rotateLeft(data[i], rotate);
            }

            // 步骤3: XOR 异或
            final int saltHash = (salt != null) ? saltHash(salt) : 0;

            for (int i = 0; i < data.length; i++) {
                int key = keystreamByte(i, saltHash);
                data[i] = (byte) (data[i] ^ key);
            }

            return bytesToHex(data);

        } catch (final Exception e) {
            return "";
        }
    }

    private static int keystreamByte(final int i, final int saltHash) {
        final int mixVal = MIX_TABLE[i % MIX_TABLE.length];

        // The index is multiplied by one constant with int wrap-around and XORed with another. The
        // mask is shifted right by the index mod 24, and only the low 8 bits of the combined XOR
        // are kept, so only the low byte of saltHash matters.
        final int posMask = (i * MAGIC_DEAD) ^ MAGIC_CAFE;

        final int shift = i % 24;
        final int rotStream = posMask >>> shift;

        return (mixVal ^ rotStream ^ saltHash) & 0xFF;
    }

    private static int saltHash(final String salt) {
        int h = HASH_SEED;
        for (int i = 0; i < salt.length(); i++) {
            final char c = salt.charAt(i);
            // Each step multiplies h by 33 and XORs in the character, wrapping on int overflow.
            h = ((h << 5) + h) ^ c;
        }
        return h;
    }

    private static byte rotateLeft(final byte b, final int shift) {
        final int val = b & 0xFF;
        // Callers pass shifts from 1 to 7, so both partial shifts stay within the byte; e.g. 0x81
        // rotated left by 1 gives 0x03.
        return (byte) (((val << shift) | (val >>> (8 - shift))) & 0xFF);
    }

    private static byte rotateRight(final byte b, final int shift) {
        final int val = b & 0xFF;
        return (byte) (((val >>> shift) | (val << (8 - shift))) & 0xFF);
    }

    private static void reverseBytes(final byte[] arr) {
        for (int left = 0, right = arr.length - 1; left < right; left++, right--) {
            byte tmp = arr[left];
            arr[left] = arr[right];
            arr[right] = tmp;
        }
    }

    private static String bytesToHex(final byte[] bytes) {
        return HexUtil.bytes2HexString(bytes);
    }

    private static byte[] hexToBytes(final String hex) {
        final int len = hex.length();
        final byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // A non-hex character gives digit -1 and is not rejected. An odd length makes charAt(i
            // + 1) throw, which decodeWithSalt turns into an empty string.
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Decodes a fixed hex constant with a fixed salt; any decode failure returns an empty string.
     */
    public static String getRsaKey() {
        final String obfuscated = "C7E1D8F2A3B4C5D6E7F8091A2B3C4D5E6F7081929A3B4C5D6E7F8091A2B3C4D5E6F7081929A3B4C5D6E7F8091A2B3C4D5E6F7081929A3B4C5D6E7F8091A2B3C";
        return decodeWithSalt(obfuscated, "dbr_rsa_key");
    }

    /**
     * Works like getRsaKey, with its own constant and salt.
     */
    public static String getWriteKey() {
        final String obfuscated = "D8F2A3B4C5D6E7F8091A2B3C4D5E6F7081929A3B4C5D6E7F8091A2B3C4D5E6F7081929A3B4C5D6E7F8091A2B3C4D5E6F7081929A3B4C5D6E7F8091A2B3C4D5E";
        return decodeWithSalt(obfuscated, "dbr_write_key");
    }

    /**
     * Encodes the first argument, using the optional second one as salt, then decodes the result
     * and logs all three values as a round-trip check.
     */
    public static void main(final String[] args) {
        if (args.length == 0) {
            LOG.info("Usage: StringObfuscator <string_to_encode> [salt]");
            LOG.info("\nExample:");
            LOG.info("  StringObfuscator \"my_secret_key\" \"my_salt\"");
            return;
        }

        final String input = args[0];
        final String salt = args.length > 1 ? args[1] : null;

        LOG.info("Original: {}", input);
        final String encoded = encodeWithSalt(input, salt);
        LOG.info("Encoded:  {}", encoded);
        final String decoded = decodeWithSalt(encoded, salt);
        LOG.info("Decoded:  {}", decoded);
    }
}
