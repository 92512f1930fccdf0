/*
 * Wraps a MAC engine at a fixed tag length: computeTag asks the engine for a tag of tagSize bytes
 * over the data, and verify recomputes that tag and compares it with the supplied one.
 */
package unnamed;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;

public final class MacVerifier implements Mac2 {

    public final MacEngine mac;
    public final int tagSize;

    public MacVerifier(MacEngine mac, int tagSize) throws GeneralSecurityException {
        this.mac = mac;
        this.tagSize = tagSize;
        // Checks tag size.
        if (tagSize < 10) {
            // Any size below 10 bytes, such as 8, is rejected before the engine is ever called.
            throw new InvalidAlgorithmParameterException("tag size too small, need at least 10 bytes");
        }
        // Computes one tag up front so an engine that rejects this tag size fails here.
        mac.compute(new byte[0], tagSize);
    }

    @Override
    public final void verify(byte[] tag, byte[] data) throws GeneralSecurityException {
        byte[] computedTag = computeTag(data);
        // A mismatch raises an exception, so verify returns normally only when the tags match.
        if (!ByteUtils.equal(computedTag, tag)) {
            throw new GeneralSecurityException("invalid MAC");
        }
    }

    @Override
    public final byte[] computeTag(byte[] data) throws GeneralSecurityException {
        return mac.compute(data, tagSize);
    }
}
