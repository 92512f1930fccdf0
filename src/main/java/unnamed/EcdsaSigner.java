/*
 * Bundles an EC private key with a PrivateKeySigner built from it, plus an output prefix, a
 * message-type string and a signature format, all fixed at construction.
 */
package unnamed;

import java.security.GeneralSecurityException;
import java.security.interfaces.ECPrivateKey;

public final class EcdsaSigner implements Signer {
  public final PrivateKeySigner signer;
  public final ECPrivateKey privateKey;
  public final byte[] outputPrefix;
  public final String format;
  public final SignatureFormat keyFormat;

  public EcdsaSigner (final ECPrivateKey privateKey, final byte[] outputPrefix, final String messageType, final int signatureEncoding,
      final SignatureFormat format) throws GeneralSecurityException {
    this.privateKey = privateKey;
    this.signer = new PrivateKeySigner(privateKey);
    this.outputPrefix = outputPrefix;
    // The messageType argument is stored in the field named format, and the SignatureFormat
    // argument goes to keyFormat.
    this.format = messageType;
    this.keyFormat = format;
  }
}
