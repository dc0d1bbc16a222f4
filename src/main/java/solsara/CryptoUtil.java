/*
 * Decrypts RSA-OAEP ciphertext and encrypts or decrypts AES-CBC data, taking keys and ciphertext
 * inputs as hex strings. encryptAes returns raw bytes laid out as a 16-byte IV followed by the
 * ciphertext. decryptAes expects that same layout as a hex string, so callers must hex-encode in
 * between.
 */
package solsara;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoUtil {

    public String decryptRsa(String encryptedText, String privateKeyString) throws Exception {
        // The private key must be hex-encoded PKCS#8 DER bytes, the ciphertext is hex too, and the
        // decrypted bytes are read as UTF-8.
        final PKCS8EncodedKeySpec encodedKeySpec = new PKCS8EncodedKeySpec(HexUtil.hexString2Bytes(privateKeyString));
        final PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(encodedKeySpec);
        final Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        final byte[] decryptedBytes = cipher.doFinal(HexUtil.hexString2Bytes(encryptedText));
        return new String(decryptedBytes, StandardCharsets.UTF_8);
    }

    public byte[] encryptAes(String plainText, byte[] aesKey) throws Exception {
        final SecretKeySpec secretKeySpec = new SecretKeySpec(aesKey, "AES");
        final byte[] ivBytes = new byte[16];
        // A fresh random IV on each call makes equal plaintexts encrypt differently, and
        // prepending it lets decryption recover it; e.g. a 5-byte plaintext pads to one 16-byte
        // block, giving 32 bytes in all.
        new SecureRandom().nextBytes(ivBytes);
        final IvParameterSpec ivParameterSpec = new IvParameterSpec(ivBytes);
        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
        final byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        final byte[] result = new byte[ivBytes.length + encrypted.length];
        System.arraycopy(ivBytes, 0, result, 0, ivBytes.length);
        System.arraycopy(encrypted, 0, result, ivBytes.length, encrypted.length);
        return result;
    }

    public byte[] decryptAes(String encryptedContent, byte[] aesKey) throws Exception {
        final byte[] fullCipher = HexUtil.hexString2Bytes(encryptedContent);
        final byte[] ivBytes = new byte[16];
        // Input that decodes to fewer than 16 bytes makes this length negative, and the allocation
        // throws.
        final byte[] cipherBytes = new byte[fullCipher.length - ivBytes.length];
        System.arraycopy(fullCipher, 0, ivBytes, 0, ivBytes.length);
        System.arraycopy(fullCipher, ivBytes.length, cipherBytes, 0, cipherBytes.length);
        final SecretKeySpec secretKeySpec = new SecretKeySpec(aesKey, "AES");
        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(ivBytes));
        return cipher.doFinal(cipherBytes);
    }
}
