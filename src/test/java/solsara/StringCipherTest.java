/*
 * Checks that StringCipher round-trips Unicode text with and without a salt, and that empty or
 * null input yields an empty string.
 */
package solsara;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class StringCipherTest {

    @Test
    void roundTripWithAndWithoutSaltAndEmptyInput() {
        String text = "datafile users01.dbf — ünïcode";
        String plain = StringCipher.encode(text);
        String salted = StringCipher.encodeWithSalt(text, "salt");
        assertEquals(text, StringCipher.decode(plain));
        assertEquals(text, StringCipher.decodeWithSalt(salted, "salt"));
        // The salt changes the encoded output for the same text.
        assertNotEquals(plain, salted);
        // Salted output is hex text that HexUtil converts to bytes and back without changing a
        // character.
        assertEquals(HexUtil.bytes2HexString(HexUtil.hexString2Bytes(salted)), salted);
        assertEquals("", StringCipher.encodeWithSalt("", "salt"));
        assertEquals("", StringCipher.decode(null));
    }
}
