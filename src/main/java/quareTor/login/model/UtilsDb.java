package quareTor.login.model;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the config file and the user table fields. The result for a given text and key is
 * always the same (AES in ECB mode, key = SHA-256 of the key string), so rows can be looked up by
 * their encrypted value. The output is a single Base64 line.
 */
public class UtilsDb {

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    /**
     * null and "" are returned as they are; null is also returned when encryption fails.
     */
    public String encrypt(String text, String key) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        try {
            // A new Cipher on each call, as a Cipher object holds state between init and doFinal.
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, createKey(key));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // PKCS5 pads to 16-byte blocks: 5 UTF-8 bytes encrypt to 16 bytes, which give 24
            // Base64 characters.
            return Base64.getEncoder().encodeToString(encrypted);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * null and "" are returned as they are; null is also returned when the text is not a value
     * encrypted with this key.
     */
    public String decrypt(String text, String key) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, createKey(key));
            // trim drops surrounding whitespace, such as a line break from a file. The basic
            // Base64 decoder throws IllegalArgumentException on it.
            byte[] decrypted = cipher.doFinal(Base64.getDecoder().decode(text.trim()));
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    private SecretKeySpec createKey(String key) throws GeneralSecurityException {
        // Any key string hashes to 32 bytes, so the AES key length does not depend on the key
        // text.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(hash, "AES");
    }
}
