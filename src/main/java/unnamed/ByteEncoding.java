package unnamed;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Text encodings of bytes. */
public final class ByteEncoding {
    /** URL-safe Base64 on one line, the form media signatures are stored in. */
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /** The text's UTF-8 bytes, encoded as above: ids made from accounts, feeds and addresses. */
    public static String encode(String text) {
        return encode(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** Base64 with the given android.util.Base64 flags. */
    public static String encode(byte[] data, int flags) {
        return Base64.encodeToString(data, flags);
    }

    /** The bytes as upper-case hex digits, two a byte. */
    public static String bytesToString(byte[] data) {
        StringBuilder text = new StringBuilder(data.length * 2);
        for (byte b : data)
            text.append(String.format("%02X", b & 0xff));
        return text.toString();
    }

    /** The MD5 digest as lower-case hex, or null where the digest is not available. */
    public static String md5(byte[] data) {
        try {
            return bytesToString(java.security.MessageDigest.getInstance("MD5").digest(data)).toLowerCase(java.util.Locale.US);
        } catch (java.security.NoSuchAlgorithmException e) {
            return null;
        }
    }

    /** The app's hidden keys are not decoded in this build: this refuses, and the searches that need them fail as offline. */
    public static byte[] decrypt(byte[] key, byte[] data) {
        throw new UnsupportedOperationException("hidden values are not decoded");
    }

    private static final SecureRandom secureRandom = new SecureRandom();

    /** Fills data with cryptographically strong random bytes. */
    public static void randomBytes(byte[] data) {
        secureRandom.nextBytes(data);
    }

    /** A uniformly drawn long in [0, bound); bound must be positive. */
    public static long nextBounded(Random random, long bound) {
        long bits, value;
        do {
            bits = random.nextLong() >>> 1;
            value = bits % bound;
        } while (bits - value + (bound - 1) < 0);
        return value;
    }

    public static SecretKeySpec secretKey(byte[] key, String algorithm) {
        return new SecretKeySpec(key, algorithm);
    }

    public static IvParameterSpec ivSpec(byte[] iv) {
        return new IvParameterSpec(iv);
    }

    /** A message digest; getInstance answers null for an unknown algorithm. */
    public static final class DigestWrapper {
        private final MessageDigest md;

        private DigestWrapper(MessageDigest md) {
            this.md = md;
        }

        public static DigestWrapper getInstance(String algorithm) {
            try {
                return new DigestWrapper(MessageDigest.getInstance(algorithm));
            } catch (NoSuchAlgorithmException e) {
                return null;
            }
        }

        public void update(byte[] data) {
            md.update(data);
        }

        /** The digest of all data since the last call; the digest is then reset. */
        public byte[] digest() {
            return md.digest();
        }
    }

    /**
     * A stream cipher: each doFinal call goes on with the key stream where the previous one left
     * it, so a decryption and a following encryption under one key and counter use different
     * parts of the stream.
     */
    public static final class CipherWrapper {
        private final Cipher cipher;

        private CipherWrapper(Cipher cipher) {
            this.cipher = cipher;
        }

        public static CipherWrapper getInstance(String transformation) throws GeneralSecurityException {
            return new CipherWrapper(Cipher.getInstance(transformation));
        }

        public void init(int mode, Key key, AlgorithmParameterSpec params) throws GeneralSecurityException {
            cipher.init(mode, key, params);
        }

        public byte[] doFinal(byte[] data) {
            byte[] out = cipher.update(data);
            return out != null ? out : new byte[0];
        }
    }
}
