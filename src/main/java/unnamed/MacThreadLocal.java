/*
 * Gives each thread its own Mac, created for the stored algorithm and initialized with the stored
 * key on that thread's first get.
 */
package unnamed;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;

public final class MacThreadLocal extends ThreadLocal {
  public final MacParams macParams;

  public MacThreadLocal(final MacParams macParams) {
    this.macParams = macParams;
  }

  @Override
  public final Mac initialValue() {
    try {
      Mac mac = (Mac) CryptoFactory.MAC.getInstance(MacParams.getAlgorithm(macParams));
      mac.init(MacParams.getKey(macParams));
      return mac;
    } catch (GeneralSecurityException e) {
      // initialValue cannot throw checked exceptions, so crypto failures are rethrown unchecked.
      throw new IllegalStateException(e);
    }
  }
}
