/*
 * Creates a javax.crypto.Cipher for the requested algorithm, using the given provider when one is
 * passed and the default provider lookup when it is null.
 */
package unnamed;

import java.security.GeneralSecurityException;
import java.security.Provider;

import javax.crypto.Cipher;

public final class CipherFactory implements SignatureProvider {
   @Override
   public final Object getInstance(String algorithm, Provider provider) throws GeneralSecurityException {
      Cipher cipher;
      if(provider == null) {
         cipher = Cipher.getInstance(algorithm);
      } else {
         cipher = Cipher.getInstance(algorithm, provider);
      }

      return cipher;
   }
}
