/*
 * Hybrid public-key encryption to an elliptic-curve recipient key. The constructor checks that the
 * key's point lies on its curve. Each encrypt call derives a KEM key from the configured HKDF
 * algorithm, salt, caller context info, symmetric key size and point format, encrypts the
 * plaintext with an AEAD built from the derived symmetric key, and prefixes the KEM bytes.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.interfaces.ECPublicKey;

public final class PublicKeyEncrypter implements HybridEncrypter {
    public static final byte[] EMPTY_ASSOCIATED_DATA = new byte[0];
    public final SenderKem senderKem;
    public final byte[] hkdfSalt;
    public final String hkdfAlgorithm;
    public final int pointFormat;
    public final DemHelper demHelper;

    public PublicKeyEncrypter(ECPublicKey key, byte[] hkdfSalt, String hkdfAlgorithm, int pointFormat, DemHelper demHelper) throws GeneralSecurityException {
        CurveUtil.checkPointOnCurve(key.getW(), key.getParams().getCurve());
        senderKem = new SenderKem(key);
        this.hkdfSalt = hkdfSalt;
        this.hkdfAlgorithm = hkdfAlgorithm;
        this.pointFormat = pointFormat;
        this.demHelper = demHelper;
    }

    @Override
    public final byte[] encrypt(byte[] plaintext, byte[] contextInfo) throws GeneralSecurityException {
        KemKey kemKey = senderKem.generateKey(hkdfAlgorithm, hkdfSalt, contextInfo, demHelper.symmetricKeySize(), pointFormat);
        // Associated data is always the empty array, so contextInfo affects only key derivation,
        // not the AEAD.
        byte[] ciphertext = demHelper.aeadFor(kemKey.symmetricKey()).encrypt(plaintext, EMPTY_ASSOCIATED_DATA);
        byte[] header = kemKey.kemBytes();
        // output is the KEM header followed by the symmetric ciphertext
        return ByteBuffer.allocate(header.length + ciphertext.length).put(header).put(ciphertext).array();
    }
}
