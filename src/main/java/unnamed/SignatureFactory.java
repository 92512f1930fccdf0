/*
 * Creates a java.security.Signature for the named algorithm, from the given provider when one is
 * passed, or by the default provider lookup when it is null.
 */
package unnamed;

import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.Signature;

public final class SignatureFactory implements SignatureProvider {
    @Override
    public final Object createSignature(final String s, final Provider provider) throws GeneralSecurityException {
        Signature signature;
        // getInstance throws NoSuchAlgorithmException, a GeneralSecurityException, when no
        // provider supports the algorithm.
        if (provider == null) {
            signature = Signature.getInstance(s);
        }
        else {
            signature = Signature.getInstance(s, provider);
        }
        return signature;
    }
}
