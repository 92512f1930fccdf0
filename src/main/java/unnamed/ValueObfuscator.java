package unnamed;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the licence state kept in the settings with a key bound to this app and device, so that a value
 * copied from elsewhere or written by hand doesn't read back.
 */
public class ValueObfuscator {
    private final SecretKeySpec key;
    private final IvParameterSpec iv;

    public ValueObfuscator(byte[] salt, String packageName, String deviceId) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            PBEKeySpec spec = new PBEKeySpec((packageName + deviceId).toCharArray(), salt, 1024, 256);
            key = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
            byte[] ivBytes = new byte[16];
            System.arraycopy(salt, 0, ivBytes, 0, Math.min(16, salt.length));
            iv = new IvParameterSpec(ivBytes);
        } catch (Exception e) {
            throw new IllegalStateException("no key derivation", e);
        }
    }

    public String obfuscate(String value, String name) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            byte[] out = cipher.doFinal((name + value).getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("obfuscate", e);
        }
    }

    /**
     * Returns null for a value that was not obfuscated under this name, app and device.
     */
    public String unobfuscate(String obfuscated, String name) {
        if (obfuscated == null)
            return null;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            String plain = new String(cipher.doFinal(Base64.decode(obfuscated, Base64.DEFAULT)), StandardCharsets.UTF_8);
            return plain.startsWith(name) ? plain.substring(name.length()) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
